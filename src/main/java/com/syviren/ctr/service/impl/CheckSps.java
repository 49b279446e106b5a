/*
 * Registers a Spring service whose check method does nothing.
 */
package com.syviren.ctr.service.impl;

import com.syviren.ctr.service.ICheck;

import org.springframework.stereotype.Service;

@Service
public class CheckSps implements ICheck {

	@Override
	public void check() {
		
	}
}
