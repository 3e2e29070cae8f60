package com.mobile.auth.gatewayauth;

/**
 * Settings of the carrier sign-in page.
 */
public class AuthUIConfig {
}
