/*
 * Wraps the server list; getServers returns the stored list itself, or null if it was never set.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileServer;

import java.util.List;

/**
 * 服务器列表响应
 *
 */
public class ServersResp {
	private List<MobileServer> servers;

	public List<MobileServer> getServers() {
		return servers;
	}
}
