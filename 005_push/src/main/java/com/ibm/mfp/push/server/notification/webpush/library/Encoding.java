package com.ibm.mfp.push.server.notification.webpush.library;

/**
 * Content encodings for web push payloads.
 *
 */
public enum Encoding { AESGCM, AES128GCM }
