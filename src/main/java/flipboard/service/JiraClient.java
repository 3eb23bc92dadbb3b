/*
 * Builds issue reports for a remote issue tracker and submits them together with diagnostic
 * attachments. Callers fill an Issue through the chained Fields setters. setProject has to come
 * first, because most setters branch on the project key. They either write a dedicated custom
 * field or append a line to the description. submitIssue then looks up the reporter by identifier,
 * creates the issue, checks the response for error messages and uploads up to fourteen attachments
 * gathered from app state. Every call goes through one lazily built REST interface whose HTTP
 * client adds identifying headers to each request.
 */
package flipboard.service;

import android.net.Uri;

import app.experiments.Experiments;
import common.json.JsonModel;
import flipboard.json.JsonUtils;
import app.util.MapUtils;
import flipboard.gui.ReportIssueView;
import flipboard.io.NetworkProvider;
import flipboard.io.RequestLogStore;
import flipboard.model.RequestLogEntry;
import flipboard.util.Logger;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import androidx.collection.ArrayMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class JiraClient {
    /**
     * Request body for issue creation. Only fields is serialized; groupData and itemData are
     * transient and travel with the object solely so submitIssue can attach them as item.json and
     * sectionViewGroups.json after the issue exists.
     */
    public static class Issue extends JsonModel {

        /**
         * Setters return this so they can be chained. Call setProject before any setter that
         * checks the project key, and call setDescription before the routed setters, since it
         * replaces the whole description and would drop any lines they appended.
         */
        public static class Fields extends JsonModel {

            public static class FieldId extends JsonModel {
                /**
                 * Returns null for null input, so callers can pass an absent value straight
                 * through. Otherwise the id is the value's toString, e.g. of(4) gives id "4".
                 */
                public static FieldId of(Object value) {
                    if (value == null) {
                        return null;
                    }
                    FieldId fieldId = new FieldId();
                    fieldId.id = value.toString();
                    return fieldId;
                }

                public String id;
            }

            public static class Project extends JsonModel {
                public static Project of(String key) {
                    Project project = new Project();
                    project.key = key;
                    return project;
                }

                public String key;
            }

            public static class Reporter extends JsonModel {
                /**
                 * A null name yields a null Reporter rather than an object with an empty name.
                 */
                public static Reporter of(String name) {
                    if (name == null) {
                        return null;
                    }
                    Reporter reporter = new Reporter();
                    reporter.name = name;
                    return reporter;
                }

                public String name;
            }

            // these are sent in the request
            public FieldId customfield_10537; // reproducibility
            public Reporter reporter;
            public List<String> labels;
            public List<Map<String, String>> components;
            public FieldId issuetype;
            public String customfield_10538; // feed ID
            public String customfield_10530; // app version
            public String customfield_10531; // device type
            public String customfield_10539; // AML URL
            public String customfield_10532; // locale
            public String customfield_11030; // source URL
            public String customfield_10533; // OS version
            public String customfield_10534; // partner ID
            public String customfield_10630; // device details
            public String description;
            public String summary;
            public Project project;

            // these are not sent in the request
            public transient ReportIssueView.Area selectedArea;
            /**
             * Search term that submitIssue passes to the user lookup. The reporter field itself is
             * only filled from the first lookup result.
             */
            private transient String reporterIdentifier;

            /**
             * Set only by setFeedId for FL or APCR projects. submitIssue attaches the section
             * snapshot only when this is non-null, so other projects never get that attachment.
             */
            public transient String feedId;
            public transient String issue;
            public transient String actualResult;
            public transient String expectedResult;
            public transient String stepsToRepro;

            public static Fields create() {
                return new Fields();
            }

            /**
             * Adds one "key: value" line per call and skips null values. For example, description
             * "Crash" followed by appendDescription("Locale", "en_US") gives "Crash\nLocale:
             * en_US".
             */
            public Fields appendDescription(String key, String optionalValue) {
                if (optionalValue != null) {
                    description += "\n" + key + ": " + optionalValue;
                }
                return this;
            }

            public String getLocale() {
                return customfield_10532;
            }

            public String getPartnerId() {
                return customfield_10534;
            }

            public String getReporterIdentifier() {
                return reporterIdentifier;
            }

            public FieldId getReproducibility() {
                return customfield_10537;
            }

            public String getSourceURL() {
                return customfield_11030;
            }

            /**
             * Dereferences project.key, so setProject must already have run.
             */
            public boolean isFlipboardOrApcrProject() {
                return project.key.equals("FL") || project.key.equals("APCR");
            }

            public Fields setActualResult(String actualResult) {
                this.actualResult = actualResult;
                return this;
            }

            /**
             * Routing pattern shared by most setters below: projects other than FL and APCR get
             * the value in its own custom field, while FL and APCR get it appended to the
             * description instead and leave the custom field null.
             */
            public Fields setAmlUrl(String amlUrl) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10539 = amlUrl;
                } else {
                    appendDescription("AML URL", amlUrl);
                }
                return this;
            }

            public Fields setAppVersion(String appVersion) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10530 = appVersion;
                } else {
                    appendDescription("App Version", appVersion);
                }
                return this;
            }

            /**
             * Overwrites rather than appends, so any lines the routed setters added earlier are
             * lost if this runs after them.
             */
            public Fields setDescription(String description) {
                this.description = description;
                return this;
            }

            public Fields setDeviceDetails(String deviceDetails) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10630 = deviceDetails;
                } else {
                    appendDescription("Device Details", deviceDetails);
                }
                return this;
            }

            public Fields setDeviceType(String deviceType) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10531 = deviceType;
                } else {
                    appendDescription("Device Type", deviceType);
                }
                return this;
            }

            public Fields setExpectedResult(String expectedResult) {
                this.expectedResult = expectedResult;
                return this;
            }

            /**
             * For FL or APCR the value is also kept in the transient feedId, which enables the
             * selectedSection.json attachment in submitIssue.
             */
            public Fields setFeedId(String feedId) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10538 = feedId;
                } else {
                    this.feedId = feedId;
                    appendDescription("Feed ID", feedId);
                }
                return this;
            }

            public Fields setIssue(String issue) {
                this.issue = issue;
                return this;
            }

            /**
             * FL takes issuetype 2 in place of 4, and APCR always takes issuetype 3.
             */
            public Fields setIssuetype(FieldId issuetype) {
                // Compared by id string. For FL, FieldId.of(4) has id "4", which matches, so
                // issuetype becomes FieldId.of(2). For APCR the argument is ignored and issuetype
                // becomes FieldId.of(3). Any other project keeps the argument unchanged. Both
                // issuetype and project must be non-null here.
                FieldId improvement = FieldId.of(4);
                if (project.key.equals("FL") && issuetype.id.equals(improvement.id)) {
                    this.issuetype = FieldId.of(2);
                } else if (project.key.equals("APCR")) {
                    this.issuetype = FieldId.of(3);
                } else {
                    this.issuetype = issuetype;
                }
                return this;
            }

            public Fields setLocale(String locale) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10532 = locale;
                } else {
                    appendDescription("Locale", locale);
                }
                return this;
            }

            /**
             * Each value goes through the routed setters, so the project must be set first. A
             * tablet, for example, gets a device type of the form "Android,tablet," followed by
             * the device category.
             */
            public Fields setOsDefaults() {
                setDeviceType("Android," + (FlipboardManager.getInstance().isTablet() ? "tablet," : "phone,") + FlipboardManager.getInstance().getDeviceCategory());
                setOsVersion(FlipboardManager.getInstance().getOsVersion());
                setAppVersion(FlipboardManager.getInstance().getAppVersion());
                setDeviceDetails(FlipboardManager.getInstance().getDeviceModel() + "," + FlipboardManager.getInstance().getDeviceBrand());
                return this;
            }

            public Fields setOsVersion(String osVersion) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10533 = osVersion;
                } else {
                    appendDescription("OS Version", osVersion);
                }
                return this;
            }

            public Fields setPartnerId(String partnerId) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10534 = partnerId;
                } else {
                    appendDescription("Partner ID", partnerId);
                }
                return this;
            }

            /**
             * labels are written only for Area.AND, and components only when the area has a
             * component name. In the other cases those fields keep whatever they held before,
             * which is null on a fresh Fields.
             */
            public Fields setProject(Project project, ReportIssueView.Area selectedArea) {
                this.selectedArea = selectedArea;
                this.project = project;
                if (selectedArea == ReportIssueView.Area.AND) {
                    labels = MapUtils.listOf(new String[]{FlipboardManager.getInstance().isBriefingPlus() ? "briefing" : "core"});
                }
                if (selectedArea.getComponentName() != null) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("name", selectedArea.getComponentName());
                    components = MapUtils.listOf(new Map[]{map});
                }
                return this;
            }

            public Fields setReporterIdentifier(String reporterIdentifier) {
                this.reporterIdentifier = reporterIdentifier;
                return this;
            }

            /**
             * FL and APCR projects drop this value entirely instead of appending it to the
             * description.
             */
            public Fields setReproducibility(FieldId repro) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_10537 = repro;
                }
                return this;
            }

            public Fields setSourceURL(String sourceURL) {
                if (!isFlipboardOrApcrProject()) {
                    customfield_11030 = sourceURL;
                } else {
                    appendDescription("Source URL", sourceURL);
                }
                return this;
            }

            public Fields setStepsToRepro(String stepsToRepro) {
                this.stepsToRepro = stepsToRepro;
                return this;
            }

            public Fields setSummary(String summary) {
                this.summary = summary;
                return this;
            }
        }

        /**
         * Fields is created here so that callers can chain setters on issue.fields straight away.
         */
        public static Issue create() {
            Issue issue = new Issue();
            issue.fields = Fields.create();
            return issue;
        }

        public Fields fields;

        public transient String groupData;
        public transient String itemData;
    }

    public static class User extends JsonModel {
        public String key;
        public String name;
        public String emailAddress;
    }

    public static class IssueResponse extends JsonModel {
        public List<String> errorMessages;
        public String id;
        public String key;
        public String self;
    }

    public static class AttachmentsResponse extends JsonModel {
        public String content;
        public String created;
        public String self;
        public String size;
    }

    /**
     * success is false only when the attachment upload fails after the issue was created, so
     * issueKey is set in both cases. Earlier failures reach the subscriber as errors and produce
     * no IssueResult.
     */
    public static class IssueResult {
        public IssueResult(String reporterName, String issueKey, boolean success, String errorMessage) {
            this.success = success;
            this.reporterName = reporterName;
            this.issueKey = issueKey;
            this.errorMessage = errorMessage;
        }

        public final boolean success;
        public final String reporterName;
        public final String issueKey;
        public final String errorMessage;
    }

    /**
     * Built once by getJira and reused for the life of the process.
     */
    private static Jira jira;

    /** Setting of the issue tracker's REST address (its "rest/api/2/" path). */
    public static final String PREF_BASE_URL = "jira_baseurl";

    /**
     * Relative paths resolve against the base URL read in getJira, so that URL must end with a
     * slash.
     */
    public interface Jira {
        @POST("issue")
        @Headers("Content-Type: application/json;charset=UTF-8")
        Observable<IssueResponse> createIssue(@Body Issue issue);

        @GET("user/search")
        @Headers("Content-Type: application/json")
        Observable<List<User>> findUser(
                @Query("username") String username);

        /**
         * Each part name embeds a closing quote and a filename parameter, so every part is sent
         * under the field name file with a fixed file name. Retrofit omits parts whose RequestBody
         * is null.
         */
        @POST("issue/{key}/attachments")
        @Multipart
        @Headers("X-Atlassian-Token: nocheck")
        Observable<List<AttachmentsResponse>> attachments(@Path("key") String key,
                                                 @Part("file\"; filename=\"history.json") RequestBody history,
                                                 @Part("file\"; filename=\"selectedSection.json") RequestBody section,
                                                 @Part("file\"; filename=\"sectionViewGroups.json") RequestBody sectionViewGroups,
                                                 @Part("file\"; filename=\"item.json") RequestBody item,
                                                 @Part("file\"; filename=\"userState.json") RequestBody userState,
                                                 @Part("file\"; filename=\"appSharedPrefs.json") RequestBody appSharedPrefs,
                                                 @Part("file\"; filename=\"userSharedPrefs.json") RequestBody userSharedPrefs,
                                                 @Part("file\"; filename=\"favorites.json") RequestBody favorites,
                                                 @Part("file\"; filename=\"apiRequests.json") RequestBody apiRequests,
                                                 @Part("file\"; filename=\"ads.json") RequestBody adRequests,
                                                 @Part("file\"; filename=\"screenshot.jpg") RequestBody screenshot,
                                                 @Part("file\"; filename=\"experiments.txt") RequestBody experiments,
                                                 @Part("file\"; filename=\"networkInfo.json") RequestBody networkInfo,
                                                 @Part("file\"; filename=\"config.json") RequestBody config);
    }

    /**
     * Lazy initialization with no locking. The base URL preference is read only on the first call,
     * so later changes to it have no effect on the cached instance.
     */
    public static Jira getJira() {
        if (jira == null) {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();

            // newBuilder copies the shared client's settings into a new builder, so the
            // interceptor added here only affects requests made through this interface.
            OkHttpClient.Builder client = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newBuilder();
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // Runs for every request. The user id and backend host are read at request
                    // time, so they follow the current user and setting rather than the values at
                    // build time.
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.addHeader("Accept", "application/json");
                    requestBuilder.addHeader("FlUserID", FlipboardManager.getInstance().getUser().getUid());
                    requestBuilder.addHeader("FlBackendHost", FlipboardManager.getInstance().getSharedPreferences().getString("server_baseurl", "https://backend.example"));
                    Request request = requestBuilder.build();
                    Logger.main.info("Making request to Jira: " + request.toString());
                    Response response = chain.proceed(request);
                    Logger.main.info("Jira response: " + response.toString());
                    return response;
                }
            });
            retrofitBuilder.client(client.build());

            // return RxJava observables from the API calls
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());

            // The default applies when PREF_BASE_URL has never been stored.
            retrofitBuilder.baseUrl(FlipboardManager.getInstance().getSharedPreferences().getString(PREF_BASE_URL, "https://issues.example/rest/api/2/"));

            // Uses the app's own Gson so the JsonModel classes serialize here the same way they do
            // elsewhere.
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(JsonUtils.getGson()));
            jira = retrofitBuilder.build().create(Jira.class);
        }
        return jira;
    }

    /**
     * Steps run in order, each waiting on the previous one: user search, issue creation, response
     * check, attachment upload. Subscription starts on an IO thread, and later steps run on the
     * threads that deliver each response. screenshotFileUri and section may be null; they only
     * control which attachments are sent.
     */
    public static Observable<IssueResult> submitIssue(final Issue issue, final Uri screenshotFileUri, final Section section) {
        final String identifier = issue.fields.getReporterIdentifier();
        return getJira().findUser(identifier)
                .subscribeOn(Schedulers.io())
                .map(new Function<List<User>, String>() {
                    @Override
                    public String apply(List<User> users) {
                        // Turns an empty search into an error, so no issue is created for an
                        // unknown reporter.
                        if (users.isEmpty()) {
                            throw new RuntimeException("No user results");
                        }
                        // With several matches, the first result wins.
                        String username = users.get(0).name;
                        Logger.main.debug("found user: %s", new Object[]{username});
                        // Copies the stored identifier set into a list. The name is added if it is
                        // non-empty, and the whole list is stored back as a sorted TreeSet.
                        List<String> previouslyUsed = new ArrayList<>(FlipboardManager.getInstance().getSharedPreferences().getStringSet("report_issue_previously_used_identifiers", new TreeSet<String>()));
                        if (username.length() != 0) {
                            previouslyUsed.remove(username);
                            previouslyUsed.add(0, username);
                        }
                        FlipboardManager.getInstance().getSharedPreferences().edit().putStringSet("report_issue_previously_used_identifiers", new TreeSet<>(previouslyUsed)).apply();
                        return username;
                    }
                })
                .flatMap(new Function<String, Observable<IssueResponse>>() {
                    @Override
                    public Observable<IssueResponse> apply(String username) {
                        // Reporter is filled here, just before creation. The final result mappers
                        // read reporter.name, which relies on this step having run.
                        issue.fields.reporter = Issue.Fields.Reporter.of(username);
                        return getJira().createIssue(issue);
                    }
                })
                .doOnNext(new Consumer<IssueResponse>() {
                    @Override
                    public void accept(IssueResponse issueResponse) {
                        // A response carrying error messages becomes an error, which skips the
                        // attachment step.
                        if (issueResponse.errorMessages != null && !issueResponse.errorMessages.isEmpty()) {
                            throw new RuntimeException("Invalid response - " + issueResponse.errorMessages);
                        }
                    }
                })
                .flatMap(new Function<IssueResponse, Observable<IssueResult>>() {
                    @Override
                    public Observable<IssueResult> apply(final IssueResponse issueResponse) {
                        // Stays null, and so is omitted from the upload, unless both a feed id and
                        // a section are available.
                        RequestBody history = null;
                        String feedId = issue.fields.feedId;
                        if (feedId != null && section != null) {
                            ArrayMap<String, Object> sectionJson = new ArrayMap<>();
                            sectionJson.put("inUserToc", section.isInUserToc());
                            sectionJson.put("loading", section.isLoading());
                            sectionJson.put("EOF", !section.canFetchMore());
                            sectionJson.put("actionRefresh", section.needsSync());
                            sectionJson.put("toc_data", section.getTocSection());
                            sectionJson.put("meta", section.getMeta());
                            sectionJson.put("sidebar", section.getSidebarGroups());
                            sectionJson.put("items", section.getItems());
                            history = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(sectionJson));
                        }

                        // Absent item or group data leaves the body null, and that part is then
                        // left out of the request.
                        RequestBody item = issue.itemData != null ? RequestBody.create(MediaType.parse("text/json"), issue.itemData) : null;
                        RequestBody groups = issue.groupData != null ? RequestBody.create(MediaType.parse("text/json"), issue.groupData) : null;
                        Object userStateObj = FlipboardManager.getInstance().getUser().getState();
                        RequestBody userState = userStateObj != null ? RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(userStateObj)) : null;

                        RequestBody userSharedPrefs = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(GlobalPrefs.getGlobalUserSharedPrefs().getAll()));
                        RequestBody appSharedPrefs = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(FlipboardManager.getInstance().getSharedPreferences().getAll()));
                        RequestBody favorites = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(NetworkProvider.INSTANCE.sections()));

                        // Copied so the trimming and filtering below work on a separate list.
                        List<RequestLogEntry> allEntries = new ArrayList<>(RequestLogStore.INSTANCE.loadEntries());
                        RequestBody apiRequests = null;
                        RequestBody adRequests = null;
                        // With no logged requests, both request attachments stay null and are
                        // omitted.
                        if (!allEntries.isEmpty()) {
                            // keep only the last 200 entries
                            if (allEntries.size() > 200) {
                                // For example, 250 entries give subList(50, 250), which keeps the
                                // newest 200 entries, at indices 50 to 249.
                                allEntries = allEntries.subList(allEntries.size() - 200, allEntries.size());
                            }
                            apiRequests = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(allEntries));
                            List<RequestLogEntry> adEntries = new ArrayList<>();
                            for (RequestLogEntry entry : allEntries) {
                                // Ad requests are chosen from the trimmed list only, so ads.json
                                // is always a subset of apiRequests.json.
                                if (RequestLogEntry.isAdApiRequest(entry.url)) {
                                    adEntries.add(entry);
                                }
                            }
                            adRequests = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(adEntries));
                        }

                        RequestBody screenshot = null;
                        if (screenshotFileUri != null) {
                            // Reads the file at the URI's path when the request is sent, so the
                            // screenshot file has to exist until the upload finishes.
                            screenshot = RequestBody.create(MediaType.parse("image/*"), new File(screenshotFileUri.getPath()));
                        }
                        RequestBody feedHistory = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(FlipboardManager.getInstance().getHistory()));
                        RequestBody experiments = RequestBody.create(MediaType.parse("text/plain"), Experiments.getAllExperiments());

                        ArrayMap<String, Object> networkJson = new ArrayMap<>();
                        networkJson.put("connected", FlipboardManager.getInstance().getNetworkManager().isConnected());
                        networkJson.put("wifi", FlipboardManager.getInstance().getNetworkManager().isWifiConnected());
                        networkJson.put("paused", FlipboardManager.getInstance().getNetworkManager().getPaused());
                        networkJson.put("network type", FlipboardManager.getInstance().getNetworkManager().getNetworkType());
                        networkJson.put("is_metered", FlipboardManager.getInstance().getNetworkManager().getMetered());
                        networkJson.put("reduce_data_use_setting", FlipboardManager.getInstance().getNetworkManager().getCurrentMobileDataSetting());
                        networkJson.put("available", FlipboardManager.getInstance().getNetworkManager().isNetworkUsable());
                        RequestBody networkInfo = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(networkJson));

                        RequestBody config = RequestBody.create(MediaType.parse("text/json"), JsonUtils.toJson(ServiceConfig.getCurrent()));

                        // Parts are matched by position. feedHistory fills history.json, the
                        // section snapshot named history fills selectedSection.json, and groups
                        // fills sectionViewGroups.json. Reordering these arguments would send data
                        // under the wrong file names.
                        return getJira().attachments(issueResponse.key, feedHistory, history, groups, item, userState,
                                appSharedPrefs, userSharedPrefs, favorites, apiRequests, adRequests, screenshot, experiments, networkInfo, config)
                                .map(new Function<List<AttachmentsResponse>, IssueResult>() {
                                    @Override
                                    public IssueResult apply(List<AttachmentsResponse> attachmentsResponse) {
                                        // The attachment responses themselves are not inspected;
                                        // any successful reply counts as success.
                                        return new IssueResult(issue.fields.reporter.name, issueResponse.key, true, null);
                                    }
                                })
                                .onErrorReturn(new Function<Throwable, IssueResult>() {
                                    @Override
                                    public IssueResult apply(Throwable error) {
                                        // Converts an upload failure into a normal result that
                                        // still carries the created issue key, so the caller can
                                        // tell that the issue exists even when the attachments are
                                        // missing.
                                        return new IssueResult(issue.fields.reporter.name, issueResponse.key, false, error.getMessage());
                                    }
                                });
                    }
                });
    }
}
