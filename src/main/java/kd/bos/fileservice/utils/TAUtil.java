/*
 * Both getters read from the context returned by RequestContext.getOrCreate() on every call, and
 * nothing is cached here.
 */
package kd.bos.fileservice.utils;

import kd.bos.context.RequestContext;

/**
 * 从请求上下文中读取当前租户及数据中心。
 */
public class TAUtil {

    public static String getTenantId() {
        return RequestContext.getOrCreate().getTenantId();
    }

    public static String getAccountId() {
        return RequestContext.getOrCreate().getAccountId();
    }
}
