package com.lorbelor.tool;

/**
 * 检测和特征提取时使用的全局锁，解决同一时间只能有一个操作，多线程并发问题
 *
 */
public class DetectExtractLock {
}
