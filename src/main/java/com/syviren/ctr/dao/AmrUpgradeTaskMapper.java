/*
 * MyBatis mapper for AmrUpgradeTask with a lookup by task code and a cancel call that returns no
 * row count.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrUpgradeTask;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrUpgradeTaskMapper {

    /**
     * 检查是否有新任务
     */
    AmrUpgradeTask checkIsNewTask(String taskCode);

    /**
     * 取消任务
     */
    void cancelTask(String taskCode);
}
