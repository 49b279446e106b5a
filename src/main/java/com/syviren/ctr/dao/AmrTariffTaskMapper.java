/*
 * MyBatis mapper for AmrTariffTask records: key lookup, selective update, and the selectExecuting
 * and initExecuting statements.
 */
package com.syviren.ctr.dao;

import com.syviren.model.AmrTariffTask;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrTariffTaskMapper {

    AmrTariffTask selectByPrimaryKey(String code);

    List<AmrTariffTask> selectExecuting();

    int updateByPrimaryKeySelective(AmrTariffTask record);

    int initExecuting();
}
