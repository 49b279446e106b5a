/*
 * MyBatis mapper for AmrProfileTask records: key lookup, selective update, and the selectExecuting
 * and initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrProfileTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrProfileTaskMapper {

    AmrProfileTask selectByPrimaryKey(String code);

    List<AmrProfileTask> selectExecuting();

    int updateByPrimaryKeySelective(AmrProfileTask record);

    int initExecuting();
}
