package com.ibm.worklight.config.util.helper;

/**
 * Prints the bitness (32 or 64) of the JVM that runs it.
 */
public class JVMBitness {

	public static void main(String[] args) {
		String model = System.getProperty("sun.arch.data.model"); //$NON-NLS-1$
		if (model == null) {
			model = System.getProperty("os.arch", "").contains("64") ? "64" : "32"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		System.out.println(model);
	}

}
