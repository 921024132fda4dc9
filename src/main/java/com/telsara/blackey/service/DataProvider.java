/*
 * Interface passed to DataTransport.directSendProvider, with a data method and a buffer getter.
 */
package com.telsara.blackey.service;

public interface DataProvider {
    int provideData(byte[] rawData);

    byte[] getAllocateBuffer();
}
