/*
 * MyBatis mapper for AmrClientIdTask records, with insert, select, update and delete by key plus
 * the selectExecuting and initExecuting statements used by the task checkers.
 */
package com.syviren.ctr.dao;

import com.syviren.ctr.dto.AmrClientIdTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrClientIdTaskMapper {

    int deleteByPrimaryKey(String taskCode);

    int insert(AmrClientIdTask record);

    int insertSelective(AmrClientIdTask record);

    AmrClientIdTask selectByPrimaryKey(String code);

    int updateByPrimaryKeySelective(AmrClientIdTask record);

    int updateByPrimaryKeyWithBLOBs(AmrClientIdTask record);

    int updateByPrimaryKey(AmrClientIdTask record);

    List<AmrClientIdTask> selectExecuting();

    int initExecuting();
}
