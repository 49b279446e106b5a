/*
 * MyBatis mapper for AmrReadTask records: key lookup, selective update, and the selectExecuting
 * and initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrReadTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrReadTaskMapper {

    AmrReadTask selectByPrimaryKey(String code);

    List<AmrReadTask> selectExecuting();

    int updateByPrimaryKeySelective(AmrReadTask record);

    int initExecuting();
}
