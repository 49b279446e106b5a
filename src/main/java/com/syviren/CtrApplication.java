/*
 * Boots the Spring application from main, with scheduling enabled so @Scheduled methods elsewhere
 * in the program run on their timers.
 */
package com.syviren;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

// 开关注解 用于触发定时器
@EnableScheduling
// 说明这是一个SpringBoot项目
@SpringBootApplication
public class CtrApplication {
	public static void main(String[] args) {
		SpringApplication.run(CtrApplication.class, args);
	}
}
