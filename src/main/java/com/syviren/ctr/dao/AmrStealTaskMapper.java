/*
 * MyBatis mapper for AmrStealTask records: key lookup, selective update, and the selectExecuting
 * and initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrStealTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrStealTaskMapper {

    AmrStealTask selectByPrimaryKey(String code);

    List<AmrStealTask> selectExecuting();

    int updateByPrimaryKeySelective(AmrStealTask record);

    int initExecuting();
}
