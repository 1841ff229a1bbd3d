// Stand-in for the Sunrise reader's closed SDK (it can't be had here): told which photo decoding server is used.
package com.sunrise.reader;

public interface IDecodeIDServerListener {
    void getThisServer(String server, int port, int type);

    void getThisServer(String server, int type);
}
