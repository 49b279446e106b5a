/*
 * MyBatis mapper for SysEventType records keyed by an Integer id, with insert, selective insert,
 * select, update and delete by that key.
 */
package com.syviren.ctr.dao;

import com.syviren.model.SysEventType;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysEventTypeMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(SysEventType record);

    int insertSelective(SysEventType record);

    SysEventType selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(SysEventType record);

    int updateByPrimaryKeyWithBLOBs(SysEventType record);

    int updateByPrimaryKey(SysEventType record);
}
