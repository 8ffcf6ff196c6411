package com.sytenia.nia.contextservice;

/**
 * Status a service reports to its listener.
 */
public enum ServiceStatus {
  INITIALIZED,
  RUNNING,
  STOPPED,
  PERMISSION_DENIED,
}
