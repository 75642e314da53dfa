/*
 * Declares a client contract with four execute overloads that send an IopRequest, optionally with
 * an access token, a Protocol or both, and return an IopResponse or throw ApiException.
 */
package com.global.iop.api;

import com.global.iop.domain.Protocol;
import com.global.iop.util.ApiException;

public interface IopClient
{
  IopResponse execute(IopRequest request)
    throws ApiException;

  IopResponse execute(IopRequest request, String accessToken)
    throws ApiException;

  IopResponse execute(IopRequest request, Protocol protocol)
    throws ApiException;

  IopResponse execute(IopRequest request, String accessToken, Protocol protocol)
    throws ApiException;
}
