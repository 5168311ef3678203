package com.brideto.google.tiffany;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
	public static final class permission {
		/**
		 * The permission name is this app's package name with a suffix, matching package_name in
		 * SaveDataProvider.
		 */
		public static final String C2D_MESSAGE = "com.brideto.google.tiffany.permission.C2D_MESSAGE";
	}
}
