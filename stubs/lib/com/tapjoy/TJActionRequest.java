// Stand-in for the Tapjoy SDK (ad service, not served): a purchase or reward request from shown content (never made here).
package com.tapjoy;

public interface TJActionRequest {
}
