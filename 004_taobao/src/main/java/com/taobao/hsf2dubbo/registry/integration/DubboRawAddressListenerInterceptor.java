package com.taobao.hsf2dubbo.registry.integration;

import com.taobao.hsf.registry.RawAddressListener;

import java.util.List;

/**
 * Sits between the Dubbo registry directories and the HSF address listener.
 */
public class DubboRawAddressListenerInterceptor implements RawAddressListener {

    private RawAddressListener addressListener;

    public void setAddressListener(RawAddressListener addressListener) {
        this.addressListener = addressListener;
    }

    @Override
    public void onAddressChanged(List<String> rawAddresses) {
        addressListener.onAddressChanged(rawAddresses);
    }
}
