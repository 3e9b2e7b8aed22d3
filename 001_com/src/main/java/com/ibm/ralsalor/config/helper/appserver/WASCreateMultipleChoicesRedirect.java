/*
 * Writes an HTML page that lists the servers in one profile and scope, each linked to its endpoint
 * URL followed by a given path. main parses the arguments, collect asks WASUtil which servers
 * belong to the scope and pairs each with its endpoint, and generateDocument writes the list as
 * UTF-8. The process exits with 1 on an IOException and 0 otherwise.
 */
package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.WASUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class WASCreateMultipleChoicesRedirect {
	
	/**
	 * args[0] is the output file, and args[1] to args[7] are the path, install directory, profile,
	 * cell, scope, cluster and node. Fewer than eight arguments end in an uncaught
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
		File file = new File(args[0]);
		/*
		 * Command line arguments after the first carry a one-character prefix, which we strip off
		 */
		for (int i = 1; i < args.length; ++i) {
			// For example, "xnd-cell" becomes "nd-cell", and an empty argument throws
			// StringIndexOutOfBoundsException.
			args[i] = args[i].substring(1);
		}
		String path = args[1];
		File wasInstallDir = new File(args[2]);
		String profile = args[3];
		String cell = args[4];
		String scope = args[5];
		String cluster = args[6];
		String node = args[7];
		try {
			createDocument(file, path, wasInstallDir, profile, cell, scope, cluster, node);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
	
	public static void createDocument(File file, String path, File wasInstallDir, String profile, String cell, String scope, String cluster, String node) throws IOException {
		List<ServerWithEndpoint> servers = collect(wasInstallDir, profile, cell, scope, cluster, node);
		generateDocument(file, servers, path);
	}
	
	/**
	 * Pairs a server name with its endpoint, which may be null.
	 */
	private static class ServerWithEndpoint {
		public final String server;
		public final Endpoint endpoint;
		
		public ServerWithEndpoint(String server,Endpoint endpoint) {
			super();
			this.server = server;
			this.endpoint = endpoint;
		}
		
	}
	
	/**
	 * Collects the information with which to generate the redirect.html file.
	 * It is valid for there to be no servers, and thus for this method to
	 * return an empty list.
	 */
	private static List<ServerWithEndpoint> collect(File wasInstallDir, String profile, String cell, String scope, String cluster, String node) {
		List<ServerWithEndpoint> result = new ArrayList<ServerWithEndpoint>();
		// A profile missing from the registry leaves the list empty, and the page then shows no
		// entries.
		String profileDir = WASUtil.getProfileRegistry(wasInstallDir).get(profile);
		if (profileDir != null) {
			// Any other scope value also gives an empty list. The cell applies to every scope, the
			// cluster only to "nd-cluster" and the node only to "nd-node".
			if (scope.equals("nd-cell")) {

				// Covers every configured node of the cell and skips any server that is a
				// deployment manager.
				for (String node2 : WASUtil.getConfiguredNodes(wasInstallDir, profile, cell)) {

					for (String server : WASUtil.getConfiguredServers(wasInstallDir, profile, cell, node2)) {

						if (!WASUtil.isDeploymentManager(wasInstallDir, profile, cell, node2, server)) {

							Endpoint endpoint = WASUtil.getEndpoint(wasInstallDir, profile, cell, node2, server);
							result.add(new ServerWithEndpoint(server, endpoint));

						}
					}
				}

			} else if (scope.equals("nd-cluster")) {

				WASUtil.ClusterMember[] members = WASUtil.getConfiguredClusterMembers(wasInstallDir, profile, cell, cluster);

				// Each member carries its own node name, so the node argument plays no part here.
				for (WASUtil.ClusterMember member : members) {

					String node2 = member.nodeName;
					String server = member.serverName;
					Endpoint endpoint = WASUtil.getEndpoint(wasInstallDir, profile, cell, node2, server);
					result.add(new ServerWithEndpoint(server, endpoint));

				}

			} else if (scope.equals("nd-node")) {

				// Servers that belong to clusters are left out by this query.
				for (String server : WASUtil.getConfiguredServersExcludingClusters(wasInstallDir, profile, cell, node)) {

					Endpoint endpoint = WASUtil.getEndpoint(wasInstallDir, profile, cell, node, server);
					result.add(new ServerWithEndpoint(server, endpoint));

				}
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("resource")
	private static void generateDocument(File file, List<ServerWithEndpoint> servers, String path) throws IOException {
		// The same string sets both the writer's charset and the meta tag, so the two always
		// agree.
		String encoding = "UTF-8";
		// The inner finally closes the writer even if an append fails. The outer one closes the
		// stream even if the writer cannot be created, such as for an unsupported encoding.
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		try {
			Writer writer = new OutputStreamWriter(stream, encoding);
			try {
				
				String title = "Multiple choices";
				
				writer.append("<html>\n");
				writer.append("<head>\n");
				writer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + encoding + "\"/>\n");
				writer.append("<title>" + title + "</title>\n");
				writer.append("</head>\n");
				writer.append("<body>\n");
				writer.append("<h1>" + title + "</h1>\n");
				writer.append("Please choose a server.\n");
				writer.append("<ul>\n");
				
				for (ServerWithEndpoint server : servers) {
					
					writer.append("<li>");
					
					String serverName = server.server;
					
					Endpoint endpoint = server.endpoint;
					String aContents = serverName;
					// Without an endpoint, the server name is written as plain text. With one, the
					// href is getURL() directly followed by path with no separator added.
					if (endpoint != null) {
						writer.append("<a href=\"" + endpoint.getURL() + path + "\">" + aContents + "</a>");
					} else {
						writer.append(aContents);
					}
					
					writer.append("</li>\n");
				}
				
				writer.append("</ul>\n");
				writer.append("</body>\n");
				writer.append("</html>\n");
				
			} finally {
				writer.close();
			}
		} finally {
			stream.close();
		}
	}
	
}
