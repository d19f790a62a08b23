/*
 * Picks one of two injected upload services by matching the destination string exactly against the
 * S3 and SAMBA constants, and returns null for any other value, including null.
 */
package com.dorraro.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.dorraro.utility.Constants;

@Service
public class UploadServiceFactory
{
  @Autowired
  S3UploadService s3UploadService;

  @Autowired
  SambaUploadService sambaUploadService;

  public UploadService getUploadService(String uploadDest)
  {
    if (Constants.DEST_S3.equals(uploadDest))
    {
      return s3UploadService;
    }
    else if (Constants.DEST_SAMBA.equals(uploadDest))
    {
      return sambaUploadService;
    }
    return null;
  }
}
