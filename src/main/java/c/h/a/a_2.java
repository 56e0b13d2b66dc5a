/*
 * Receives each video datagram from f_2 as an array exactly its length.
 */
package c.h.a;

/**
 * 视频数据回调: one datagram from the probe's video stream.
 */
public interface a_2 {
    void GetBufferData(byte[] buf, int lenth);
}
