/*
 * MyBatis mapper for AmrSetTask records: key lookup, selective update, and the selectExecuting and
 * initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrSetTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrSetTaskMapper {

    AmrSetTask selectByPrimaryKey(String code);

    List<AmrSetTask> selectExecuting();

    int updateByPrimaryKeySelective(AmrSetTask record);

    int initExecuting();
}
