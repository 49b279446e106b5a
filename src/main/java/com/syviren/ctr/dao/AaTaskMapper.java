/*
 * MyBatis mapper for AaTask records; MyBatis generates the implementation and runs the mapped
 * statement named after each method.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AaTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AaTaskMapper {

    AaTask selectByPrimaryKey(String id);

    List<AaTask> selectExecuting();

    List<AaTask> selectExecutingByWS(String wsNo);

    int updateByPrimaryKeySelective(AaTask aaTask);

    int initExecuting();
}
