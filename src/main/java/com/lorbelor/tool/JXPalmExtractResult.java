/*
 * Mutable holder for one extraction's result code, palm rectangle, quality scores and two
 * templates.
 */
package com.lorbelor.tool;

public class JXPalmExtractResult {
    public int result = 0;
    public int[] rect = null;
    public int imageQuality = 0;
    public int templateQuality = 0;
    public byte[] preRegTemplate = null;
    public byte[] verTemplate = null;
}
