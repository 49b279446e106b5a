/*
 * MyBatis mapper for AmrTaskFields; CheckAmrTaskTemplate calls initExecuting, then streams
 * selectExecuting, and saves schedule changes with updateByPrimaryKeySelective.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrTaskFields;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrTaskFieldsMapper {

    List<AmrTaskFields> selectExecuting();

    int updateByPrimaryKeySelective(AmrTaskFields record);

    int initExecuting();
}
