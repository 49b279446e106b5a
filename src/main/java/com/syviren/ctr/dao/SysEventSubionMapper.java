/*
 * MyBatis mapper whose SQL for sys_event_subion is given inline in its annotations.
 */
package com.syviren.ctr.dao;

import com.syviren.model.SysEventSubion;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SysEventSubionMapper {
    /**
     * Returns only rows with active 'Y' and event_type '05'.
     */
    @Select("SELECT * FROM sys_event_subion WHERE event_type='05' AND active='Y'")
    List<SysEventSubion> selectByMetering();

    /**
     * Writes both next_time and cdate on every call for the row whose code matches.
     */
    @Update("UPDATE sys_event_subion set next_time=#{nextTime},cdate=#{cdate} where code=#{code}")
    int updateByPrimaryKeySelective(SysEventSubion sysEventSubion);
}
