// Stand-in for the host framework's address listener: hears raw provider addresses.
package com.taobao.hsf.registry;

import java.util.List;

public interface RawAddressListener {

    void onAddressChanged(List<String> rawAddresses);
}
