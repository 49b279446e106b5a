/*
 * MyBatis mapper for AmrScTask records: key lookup, selective update, and the selectExecuting and
 * initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrScTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrScTaskMapper {

    AmrScTask selectByPrimaryKey(String code);

    List<AmrScTask> selectExecuting();

    int updateByPrimaryKeySelective(AmrScTask record);

    int initExecuting();
}
