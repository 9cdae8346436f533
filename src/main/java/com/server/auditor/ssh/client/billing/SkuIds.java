/*
 * Public static, non-final holder of the annual subscription SKU id.
 */
package com.server.auditor.ssh.client.billing;

public class SkuIds {

    public static String ANNUAL_SKU = "annual_v4_59.88";

}
