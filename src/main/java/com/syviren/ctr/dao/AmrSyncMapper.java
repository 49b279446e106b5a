/*
 * MyBatis mapper for AmrSync records: key lookup, selective update, and the selectExecuting and
 * initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrSync;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrSyncMapper {

    AmrSync selectByPrimaryKey(String code);

    List<AmrSync> selectExecuting();

    int updateByPrimaryKeySelective(AmrSync record);

    int initExecuting();
}
