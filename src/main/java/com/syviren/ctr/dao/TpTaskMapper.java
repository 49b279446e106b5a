/*
 * MyBatis mapper for TpTask records: key lookup, selective update, and the selectExecuting and
 * initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.TpTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TpTaskMapper {
    TpTask selectByPrimaryKey(String id);
    int updateByPrimaryKeySelective(TpTask tpTask);
    List<TpTask> selectExecuting();
    int initExecuting();
}
