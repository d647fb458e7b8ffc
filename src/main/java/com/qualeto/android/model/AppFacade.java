/*
 * Holds one lazily created AppFacade that owns a shared JacksonMapper and ObjectMapper. Each
 * static getter builds its mapper on the first call and returns the same instance afterwards.
 */
package com.qualeto.android.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualeto.model.service.JacksonMapper;

public class AppFacade {
	private static AppFacade instance = null;
	
	private static AppFacade getFacade(){
		if(null == AppFacade.instance){
			instance = new AppFacade();
		}
		return AppFacade.instance;
	}
	
	private JacksonMapper jacksonMapper;
	
	private ObjectMapper objectMapper;
	
	public static JacksonMapper getJacksonMapper() {
		if(null == getFacade().jacksonMapper){
			// Built with the argument false, and reused by every serialize method in the chat item
			// base classes.
			getFacade().jacksonMapper = new JacksonMapper(false);
		}
		return getFacade().jacksonMapper;
	}
	
	public static ObjectMapper getObjectMapper() {
		if(null == getFacade().objectMapper){
			getFacade().objectMapper = new ObjectMapper();
		}
		return getFacade().objectMapper;
	}
}
