/*
 * Option holder for Bundy.ToBundle, carrying one public IgnoreErrors flag.
 */
package com.seltevo.common.Bundies;

public class BundyToBundleOptions {

	public boolean IgnoreErrors;
}
