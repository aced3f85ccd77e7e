/*
 * Lists sub-areas that each belong to one ThreadBiz and carry a short label; every constant is
 * built from a parent and a label through the single constructor, and the two getters return them
 * unchanged.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

public enum SubThreadBiz {

    //业务传名用于精细化业务管控
    //CS
    PowerStats(ThreadBiz.CS, "PwSt"),
    /**
     * The group comments do not set the parent: Location, RequestImei and AutoCleaner sit under
     * the CS label, but their parent is HX.
     */
    Location(ThreadBiz.HX, "Location"),
    RequestImei(ThreadBiz.HX, "RequestImei"),
    AutoCleaner(ThreadBiz.HX, "AtClnr"),

    /**
     * Event and EventDB return to the CS parent after the HX entries above them.
     */
    Event(ThreadBiz.CS, "Event"),
    EventDB(ThreadBiz.CS, "EventDB"),

    //QUAVEFEN
    CellularNetwork(ThreadBiz.QUAVEFEN, "CelluNW"),
    AudioEngine(ThreadBiz.QUAVEFEN, "AudioEngine"),
    RTC(ThreadBiz.QUAVEFEN, "RTC"),
    RTCAudio(ThreadBiz.QUAVEFEN, "RTCAdo"),
    PlayerSdk(ThreadBiz.QUAVEFEN, "PlySDK"),
    PlayerRelease(ThreadBiz.QUAVEFEN, "PlyRelease"),
    Paphos(ThreadBiz.QUAVEFEN, "Paphos"),
    VideoFilterLoader(ThreadBiz.QUAVEFEN, "VFL"),
    /**
     * Labels vary in case: AVCpu's is lowercase "cpu", while RTC's is uppercase "RTC".
     */
    AVCpu(ThreadBiz.QUAVEFEN, "cpu"),
    CameraContext(ThreadBiz.QUAVEFEN, "CameCtx"),
    AudioEncoderAndMuxerProcessor(ThreadBiz.QUAVEFEN, "AEMP"),
    VideoEncodePreprocessor(ThreadBiz.QUAVEFEN, "VEPP"),
    SoftVideoEncoder(ThreadBiz.QUAVEFEN, "SVEncoder"),
    GiftMediaCodecDecode(ThreadBiz.QUAVEFEN, "GMCDecode"),
    Rdnotify(ThreadBiz.QUAVEFEN, "Rdnotify"),
    BackGroundController(ThreadBiz.QUAVEFEN, "BGController"),
    AACRecorderImpl(ThreadBiz.QUAVEFEN, "AACRecorder"),
    ReportManager(ThreadBiz.QUAVEFEN, "RepManager"),
    VideoSoftEncoder(ThreadBiz.QUAVEFEN, "VSEncoder"),
    PlayerVideoRender(ThreadBiz.QUAVEFEN, "PlayerVideo"),
    BaseMediaEncoder(ThreadBiz.QUAVEFEN, "BMEncdr"),
    RecoderGLRender(ThreadBiz.QUAVEFEN, "RGLRdr"),
    MediaCodecAudioEncoder(ThreadBiz.QUAVEFEN, "MCAEdr"),
    MediaAudioEncoder(ThreadBiz.QUAVEFEN, "MAEdr"),
    GLTextureView(ThreadBiz.QUAVEFEN, "GLTV"),
    SystemAudioCapture(ThreadBiz.QUAVEFEN, "SACptr"),
    AudioPlay(ThreadBiz.QUAVEFEN, "APly"),
    LivePushHeartbeat(ThreadBiz.QUAVEFEN, "LPHb"),
    LivePushHWEncoder(ThreadBiz.QUAVEFEN, "LPHWE"),
    LivePushSoftEncoder(ThreadBiz.QUAVEFEN, "LPSE"),
    LivePushEncoderGLRender(ThreadBiz.QUAVEFEN, "LPEGLR"),
    PlayerPreloader(ThreadBiz.QUAVEFEN, "PlyPrl"),


    //Sagera
    SageraEdit(ThreadBiz.Sagera, "SgEdit"),

    //Rocket
    StartUpComponentComplete(ThreadBiz.Startup, "CompComplet"),
    StartUpSingle(ThreadBiz.Startup, "StartUpSingle"),
    RocketTaskDispatcher(ThreadBiz.Startup, "RTDispatcher"),
    RocketCheckMainThreadDispatcher(ThreadBiz.Startup, "RCMTDispatcher"),

    //Effect
    Base(ThreadBiz.Effect, "Base"),
    Face(ThreadBiz.Effect, "Face"),
    Segment(ThreadBiz.Effect, "Segment"),
    Gesture(ThreadBiz.Effect, "Gesture"),
    PhotoTag(ThreadBiz.Effect, "PhotoTag"),
    FaceSwap(ThreadBiz.Effect, "FaceSwap"),
    SegmentHead(ThreadBiz.Effect, "SgHead"),
    SegmentBody(ThreadBiz.Effect, "SgBody"),
    EffectDownload(ThreadBiz.Effect, "EfDld"),
    EffectNativeMonitor(ThreadBiz.Effect, "EfNM"),

    //Network
    IrisCall(ThreadBiz.Network, "IrisCall"),
    IrisChain(ThreadBiz.Network, "IrisChain"),
    IrisDispatcher(ThreadBiz.Network, "IrisDisp"),
    IrisMultiPointOutputStream(ThreadBiz.Network, "IrisMPOS"),
    IrisRemit(ThreadBiz.Network, "IrisRemit"),
    IrisWorker(ThreadBiz.Network, "IrisWorker"),
    SimpleHTTPD(ThreadBiz.Network, "SimpleHTTPD"),
    AsyncRunner(ThreadBiz.Network, "AsyncRunner"),
    NetBase(ThreadBiz.Network, "NetBase"),


    //Uno
    HybridCallNative(ThreadBiz.Uno, "HybridCN"),
    V8Runtime(ThreadBiz.Uno, "V8Runtime"),
    JsApiWorker(ThreadBiz.Uno, "JsApi"),

    //Meco
    MecoDexOptimizer(ThreadBiz.Meco, "DexOptimizer"),
    MecoCompUpdate(ThreadBiz.Meco, "CompUpdate"),
    InitMeco(ThreadBiz.Meco, "InitMeco"),

    /**
     * FloatWindow and HideStateChecker use CS although they follow the Meco group.
     */
    FloatWindow(ThreadBiz.CS, "FloatWindow"),
    HideStateChecker(ThreadBiz.CS, "HSC"),

    //BS
    VitaManager(ThreadBiz.BS, "VitaManager"),
    VitaFetcher(ThreadBiz.BS, "VitaFetcher"),
    MangoFetcher(ThreadBiz.BS, "MangoFetcher"),
    VitaFsOperation(ThreadBiz.BS, "VitaFsOpera"),

    //Network
    GalerieUpload(ThreadBiz.Network, "GlrUpload"),
    GaleriePartTask(ThreadBiz.Network, "GlrPartTask"),
    IPCInvokerS(ThreadBiz.BS, "IPCIvS"),
    IPCInvokerC(ThreadBiz.BS, "IPCIvC"),
    IPCInvokerBindService(ThreadBiz.BS, "IPCBSr"),

    /**
     * The Papm labels carry no Papm prefix; getParent supplies the area.
     */
    PapmWorker(ThreadBiz.Papm, "Worker"),
    PapmCaton(ThreadBiz.Papm, "Caton"),
    PapmLeak(ThreadBiz.Papm, "Leak"),

    Pquic(ThreadBiz.Network, "Pquic"),

    LiveAPM(ThreadBiz.Live, "LiveAPM"),

    CsPush(ThreadBiz.CS, "Push"),
    MarketPush(ThreadBiz.CS, "MPush"),

    Oksp(ThreadBiz.STG, "Oksp"),
    QuickCall(ThreadBiz.Network, "QuickCall"),

    ImageSearchCapture(ThreadBiz.Search, "capture"),
    ImageSearchFocus(ThreadBiz.Search, "focus"),

    /**
     * VideoDecoder sits apart from SageraEdit yet shares the Sagera parent, so parent, not
     * position, groups constants.
     */
    VideoDecoder(ThreadBiz.Sagera, "VideoDecoder"),

    ChatTriggerSync(ThreadBiz.Chat, "TSync"),
    ChatSyncTask(ThreadBiz.Chat, "SyncTask"),
    ChatMSQueue(ThreadBiz.Chat, "MSQ"),
    ChatOperateDB(ThreadBiz.Chat, "OpDB"),

    PopupDetector(ThreadBiz.Popup, "Detect"),
    PopupOperation(ThreadBiz.Popup, "Opera"),

    MediaDrm(ThreadBiz.SECURE, "MediaDrm"),

    Test(ThreadBiz.Test, "Test"),

    Au(ThreadBiz.CS, "Au"),
    Pnet(ThreadBiz.Network, "Pnet"),

    PxqCommon(ThreadBiz.PXQ, "PxqC"),

    MooreCommon(ThreadBiz.Moore, "MorC"),

    ImageDiskCache(ThreadBiz.Image, "ImgDkC"),
    ImageSource(ThreadBiz.Image, "ImgSrc"),
    ImageLocalDns(ThreadBiz.Image, "ImgDns"),
    ImageLog(ThreadBiz.Image, "ImgLog"),

    SKIN(ThreadBiz.IME, "SKIN"),

    Review(ThreadBiz.TEMU, "Rvw"),

    GoodsUIData(ThreadBiz.Goods, "GoodsUIData"),

    /**
     * Reserved pairs with ThreadBiz.Reserved under the label "SubReserved", while ReservedIo,
     * ReservedCompute and ReservedSched share that parent with shorter labels.
     */
    Reserved(ThreadBiz.Reserved, "SubReserved"),
    ReservedIo(ThreadBiz.Reserved, "Io"),
    ReservedCompute(ThreadBiz.Reserved, "Compute"),
    ReservedSched(ThreadBiz.Reserved, "Sched"),

    AlmightySingleEvent(ThreadBiz.Almighty, "AlmightySE"),

    /**
     * The semicolon ends the constant list; new constants go before it, each with a parent and a
     * label.
     */
    LegoCallNative(ThreadBiz.Lego, "LegoCN");


    @NonNull
    private final ThreadBiz parent;
    @NonNull
    private final String name;

    SubThreadBiz(@NonNull ThreadBiz biz, @NonNull String name) {
        this.parent = biz;
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public ThreadBiz getParent() {
        return parent;
    }
}
