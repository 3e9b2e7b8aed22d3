package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * Deployment target: the whole cell of a deployment manager.
 */
public class WASNDCell extends WASDeploymentTarget {
}
