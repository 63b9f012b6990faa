package com.renlario.hyapp.model;

/**
 * Response whose payload is a single PlatformConfig.
 */
public class PlatformConfigR extends Response<PlatformConfig> {
}
