/*
 * Holds the program's shared state and runs its lifecycle. start() builds the instance, which
 * loads the config, then opens the NetherNet listener on the loop group, checks for updates and
 * logs the supported versions. reload() replaces the config, and shutdown() sets its flag, kicks
 * the logged-in sessions and stops the loops.
 */
package org.geysermc.geyser;

import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;

import java.io.IOException;
import java.nio.file.Path;

import org.geysermc.geyser.configuration.GeyserConfig;
import org.geysermc.geyser.event.GeyserEventBus;
import org.geysermc.geyser.network.bedrock.GameProtocol;
import org.geysermc.geyser.network.bedrock.nethernet.NetherNetServer;
import org.geysermc.geyser.session.SessionManager;
import org.geysermc.geyser.text.GeyserLocale;
import org.geysermc.geyser.util.VersionCheckUtils;

/**
 * The running program: its config, sessions, events and the loops its NetherNet channels run on.
 */
public final class GeyserImpl {
    private final Path configDirectory;
    private final GeyserLogger logger = new GeyserLogger();
    private final SessionManager sessionManager = new SessionManager();
    private final GeyserEventBus eventBus = new GeyserEventBus();
    /**
     * DefaultEventLoopGroup hands out DefaultEventLoop, the only loop type NetherNetChannel
     * accepts.
     */
    private final EventLoopGroup eventLoopGroup = new DefaultEventLoopGroup();
    /**
     * Volatile and replaced whole by reload, so a reader gets either the old or the new record.
     */
    private volatile GeyserConfig config;
    private volatile boolean shuttingDown;
    private volatile boolean reloading;

    /**
     * A failing load throws out of the constructor, so start() never listens without a config.
     */
    private GeyserImpl(Path configDirectory) throws IOException {
        this.configDirectory = configDirectory;
        this.config = GeyserConfig.load(configDirectory);
    }

    public static GeyserImpl start(Path configDirectory) throws IOException {
        GeyserImpl geyser = new GeyserImpl(configDirectory);
        NetherNetServer.listen(geyser, geyser.eventLoopGroup);
        VersionCheckUtils.checkForUpdates(geyser);
        geyser.logger.info("Listening for NetherNet peers; Bedrock " + GameProtocol.getAllSupportedBedrockVersions());
        return geyser;
    }

    public GeyserConfig config() {
        return this.config;
    }

    public Path configDirectory() {
        return this.configDirectory;
    }

    public GeyserLogger getLogger() {
        return this.logger;
    }

    public SessionManager getSessionManager() {
        return this.sessionManager;
    }

    public GeyserEventBus eventBus() {
        return this.eventBus;
    }

    public boolean isShuttingDown() {
        return this.shuttingDown;
    }

    public boolean isReloading() {
        return this.reloading;
    }

    /**
     * Kicks the logged-in sessions and stops the loops. A client still logging in is refused when
     * its login arrives.
     */
    public void shutdown() {
        // Set before the kicks so any check of isShuttingDown during them already sees it.
        this.shuttingDown = true;
        this.logger.info("Shutting down");
        this.sessionManager.disconnectAll(GeyserLocale.getLocaleStringLog("geyser.core.shutdown.kick.message"));
        // Returns without waiting for the loops to stop.
        this.eventLoopGroup.shutdownGracefully();
    }

    public void reload() throws IOException {
        this.reloading = true;
        try {
            this.config = GeyserConfig.load(this.configDirectory);
            this.logger.info("Reloaded " + GeyserConfig.FILE_NAME);
        } finally {
            // Cleared even when loading throws; the old config then stays in place.
            this.reloading = false;
        }
    }
}
