/*
 * Holds the working data of an MD5 computation: a 64-byte block buffer, four state words and a
 * byte count, with a copy constructor to fork a running computation.
 */
package com.jallador.m2active.client.auth;

class Md5Context {

        public Md5Context() {
                buffer = new byte[64];
                state = new int[4];
                // The four starting words defined by the MD5 standard.
                state[0] = 1732584193;
                state[1] = -271733879;
                state[2] = -1732584194;
                state[3] = 271733878;
        }

        public Md5Context(Md5Context rhs) {
                // this() allocates new arrays, so the copy shares no arrays with rhs.
                this();
                for (int i = 0; i < buffer.length; i++)
                        buffer[i] = rhs.buffer[i];

                for (int i = 0; i < state.length; i++)
                        state[i] = rhs.state[i];

                byteCount = rhs.byteCount;
        }

        byte buffer[];
        int state[];
        long byteCount;
}
