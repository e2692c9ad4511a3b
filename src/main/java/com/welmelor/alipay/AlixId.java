package com.welmelor.alipay;

/**
 * Request identifiers.
 */
public final class AlixId
{
    /**
     * Every request id derives from this base, so RQF_PAY is 1 and RQF_INSTALL_CHECK is 2.
     */
    public static final int BASE_ID            = 0;

    /**
     * Pay request.
     */
    public static final int  RQF_PAY            = BASE_ID + 1;

    /**
     * Install check request.
     */
    public static final int  RQF_INSTALL_CHECK  = RQF_PAY + 1;
}
