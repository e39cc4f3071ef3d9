// Stand-in for the OAID SDK's IIdentifierListener: called with the identifiers once they are read.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
