// Stand-in for the maker's debug switch: extra logging stays off.
package com.ralvavan.utils;

public class Debug {

    public static boolean LOGENABLED = false;
}
