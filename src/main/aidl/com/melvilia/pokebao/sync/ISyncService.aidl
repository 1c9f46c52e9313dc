package com.melvilia.pokebao.sync;

interface ISyncService {
    void syncSpecificParkings(boolean force);
    void syncOrderLists();
    void syncUserInfos(boolean force);
}
