/*
 * Downloads one adapter's package from a runtime's export resource in the 2.0 management API. The
 * export is requested with a resourceInfos query naming the adapter, and the
 * GetBinaryZipElementClient base receives the path of the entry to take from the returned zip.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.GetBinaryZipElementClient;

public class GetAdapterBinary extends GetBinaryZipElementClient {
    private final String runtime;
    private final String name;

    public GetAdapterBinary(String runtime, String name) {
        // Name "acct" gives the entry path adapter/adapterPackage/acct.adapter; here, unlike in
        // the URL, the name is not encoded.
        super("adapter/adapterPackage/" + name + ".adapter");
        this.runtime = runtime;
        this.name = name;
    }
    
    @Override
    protected String getPath() {
        return "management-apis/2.0/runtimes/" + encodeForURLPath(runtime) + "/export";
    }

    @Override
    protected String getQueryParameters() {
        // For name "acct" this adds resourceInfos with the encoded value of
        // "acct||ADAPTER_CONTENT" to the superclass's query.
        return combineQueryParameters(super.getQueryParameters(),
        		"resourceInfos=" + encodeForQueryParameter(name + "||ADAPTER_CONTENT"));
    }
}
