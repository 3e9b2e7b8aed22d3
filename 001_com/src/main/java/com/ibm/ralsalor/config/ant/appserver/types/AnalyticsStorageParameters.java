package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * A storage type of the analytics service.
 */
public abstract class AnalyticsStorageParameters {

}
