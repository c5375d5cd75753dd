package com.selmeria.shmarathon.time;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {
    /** 
     * 获取此wheel中的条目数。
     * 
     * @return Wheel中的条目数。
     */
    int getItemsCount();
    
    /**
     * 获取对应条目。
     * 
     * @param index 条目下标。
     * @return 对应条目。
     */
    String getItem(int index);
    
    /**
     * 获取wheel中的最大长度。
     * 
     * @return 最大长度。
     */
    int getMaximumLength();
}
