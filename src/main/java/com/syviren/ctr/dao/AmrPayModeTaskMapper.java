/*
 * MyBatis mapper for AmrPayModeTask records: key lookup, selective update, and the selectExecuting
 * and initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrPayModeTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrPayModeTaskMapper {

    AmrPayModeTask selectByPrimaryKey(String code);

    List<AmrPayModeTask> selectExecuting();

    int updateByPrimaryKeySelective(AmrPayModeTask record);

    int initExecuting();
}
