/*
 * MyBatis mapper for AmrPowerOffTask records: key lookup, selective update, and the
 * selectExecuting and initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrPowerOffTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrPowerOffTaskMapper {
    AmrPowerOffTask selectByPrimaryKey(String code);

    List<AmrPowerOffTask> selectExecuting();

    int updateByPrimaryKeySelective(AmrPowerOffTask record);

    int initExecuting();
}
