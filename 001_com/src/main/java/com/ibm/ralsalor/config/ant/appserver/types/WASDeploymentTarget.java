package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * Where on a WebSphere Application Server (full profile or Liberty) the applications are deployed:
 * a server, a node, a cluster, a cell, or a Liberty collective controller or member.
 */
public abstract class WASDeploymentTarget {
}
