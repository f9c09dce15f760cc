// Stand-in for Baidu search's result base.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error;

    public enum ERRORNO {
        /**
         * Only NO_ERROR exists here; the real enum also has failure codes.
         */
        NO_ERROR
    }
}
