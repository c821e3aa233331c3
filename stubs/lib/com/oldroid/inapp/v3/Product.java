// Stand-in for the maker's billing library (Play in-app billing v3, not obtainable): what the store sells, by its SKU.
package com.oldroid.inapp.v3;

public interface Product {
    String getSku();
}
