/*
 * MyBatis mapper that looks up one dictionary entry by table and code.
 */
package com.syviren.dao;

import com.syviren.model.SysDictionary;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysDictionaryMapper {

    SysDictionary selectByTableAndCode(String table, String code);
}
