// Stand-in for the host framework's configuration styles of a service.
package com.taobao.hsf;

public enum EnumConfigStyle {
    HSF, DUBBO
}
