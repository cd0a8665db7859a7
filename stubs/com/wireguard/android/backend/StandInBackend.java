/*
 * Stand-in for the tunnel device behind the library's GoBackend, which loads libwg-go.so (built
 * for Android only) and needs a real TUN device; neither exists on this JVM. It keeps the record a
 * device would: setState stores the tunnel, its config and state (UP without a config is refused,
 * as the library does) and tells the tunnel of the change; the other calls answer from that
 * record, each peer of the config at zero bytes. The README's example and the tests hand it to
 * VpnEngine.setBackend; the app itself never picks it.
 */
package com.wireguard.android.backend;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.util.Collections;
import java.util.Set;

public final class StandInBackend implements Backend {
  private Tunnel tunnel;
  private Config config;
  private Tunnel.State state = Tunnel.State.DOWN;

  @Override
  public synchronized Set<String> getRunningTunnelNames() {
    return state == Tunnel.State.UP ? Collections.singleton(tunnel.getName()) : Collections.emptySet();
  }

  @Override
  public synchronized Tunnel.State getState(Tunnel tunnel) {
    return tunnel == this.tunnel ? state : Tunnel.State.DOWN;
  }

  @Override
  public synchronized Statistics getStatistics(Tunnel tunnel) {
    Statistics stats = new Statistics();
    if (tunnel == this.tunnel && state == Tunnel.State.UP) {
      for (Peer peer : config.getPeers()) stats.add(peer.getPublicKey(), 0, 0, 0);
    }
    return stats;
  }

  @Override
  public String getVersion() {
    return "stand-in";
  }

  @Override
  public boolean isAlwaysOn() {
    return false;
  }

  @Override
  public boolean isLockdownEnabled() {
    return false;
  }

  @Override
  public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
      throws BackendException {
    if (state == Tunnel.State.UP && config == null) {
      throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
    }
    this.tunnel = tunnel;
    this.config = config;
    this.state = state;
    tunnel.onStateChange(state);
    return state;
  }
}
