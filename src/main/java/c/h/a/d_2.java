/*
 * Receives each status frame that g reads, always twelve bytes long.
 */
package c.h.a;

/**
 * 状态数据回调: one 12-byte status frame from the probe.
 */
public interface d_2 {
    void GetStatusData(byte[] buf, int lenth);
}
