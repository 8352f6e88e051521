/*
 * Gathers the app-wide fixed values in one interface: feature switches, stored-preference keys,
 * request and profile field names, event names, user-facing messages, server paths, response
 * codes, intent extra keys and content slugs. Interface fields are implicitly public static final,
 * so any class can read them by name. Because the values are compile-time constants, Java copies
 * them into each class that uses them, so a change only takes effect in classes that are compiled
 * again. Several constants share one string value, and code that keys by value cannot tell them
 * apart.
 */
package com.torvovo.applica.utils;

/**
 * Constants file to declare the utilities of the whole App
 */

public interface Constants {

    /**
     * Both switches are constant false, so the compiler may drop code inside an if on either of
     * them.
     */
    boolean GOOGLE_SIGNIN = false;
    boolean APP_PERMIT_GPS = false;

    /**
     * Keys under which values are saved and read back. Renaming a value strands data already saved
     * under the old string. kPreferenceAccessToken holds the same "access_token" string as
     * kSignInFieldAccessToken. The interest keys match the kStringExtraSelected* and
     * kStringExtraFilteredCountries values.
     */
    String kPreferenceUserInfo = "user_information";
    String kPreferenceAccessToken = "access_token";
    String kPreferenceAuthToken = "auth_token";
    String kPreferenceStartupDialog = "startup_dialog";
    String kPreferenceCurrentLatitude = "current_latitude";
    String kPreferenceCurrentLongitude = "current_longitude";
    String kPreferenceCurrentFragmentName = "currentFragmentName";
    String kPreferenceUserType = "userType";
    String kPreferenceInterestedPrograms = "selected_programs";
    String kPreferenceInterestedUniversities = "selected_universities";
    String kPreferenceInterestedCountries = "selected_countries";
    String kPreferenceInterestedLocation = "selected_location";
    String kPreferenceInterestedLatitude = "selected_latitude";
    String kPreferenceInterestedLongitude = "selected_longitude";
    String kPreferenceInterestedStudyLevel = "selected_study_level";
    String kPreferenceFilteredCountries = "selected_countries_filters";
    String kPreferenceCmsListing = "cms_listing";
    String kPreferenceUserProfileJson = "userProfileJson";

    /**
     * Keys for boolean state flags kept with the other preferences.
     */
    String kPreferenceIsSignIn = "isSignIn";
    String kPreferenceIsLogOut = "isLogout";
    String kPreferenceIsInterestSelected = "isInterestSelected";

    /**
     * Field names for sign-in data, kept in the sign-in map of DataManager or sent as request
     * fields. The string values, not the constant names, are what get matched.
     */
    String kSignInFieldStatus = "status";
    String kSignInFieldId = "id";
    String kSignInFieldPhone = "phone";
    String kSignInFieldEmail = "email";
    String kSignInFieldFirstName = "firstName";
    String kSignInFieldLastName = "lastName";
    String kSignInFieldProfileImage = "profileImage";
    String kSignInFieldAddress = "address";
    String kSignInFieldLatitude = "latitude";
    String kSignInFieldLongitude = "longitude";
    String kSignInFieldGenger = "gender";
    String kSignInFieldPassword = "password";
    String kSignInFieldDeviceType = "device_type";
    String kSignInFieldDeviceRegId = "device_registeration_id";
    String kSignInFieldAccessToken = "access_token";
    String kSignInFieldFbAccessToken = "fb_access_token";
    String kSignInFieldFbId = "fb_id";

    /**
     * Sign-up field names. Email and password have the same values as their sign-in counterparts.
     */
    String kSignUpFieldFullName = "fullName";
    String kSignUpFieldEmail = "email";
    String kSignUpFieldPassword = "password";
    String kSignUpFieldConfirmPassword = "confirm_password";

    /**
     * Profile field names. kUserProfilePassword, kUserProfileNewPassword,
     * kProfileFieldNewPassword, kStringNewPassword and both sign-in and sign-up password fields
     * all equal "password", so putting two of them into one HashMap keeps only the last value.
     */
    String kUserProfileId = "id";
    String kUserProfileFirstName = "firstName";
    String kUserProfileLastName = "lastName";
    String kUserProfileEmail = "email";
    String kUserProfileImage = "profileImage";
    String kUserProfilePhone = "phone";
    String kUserProfileDOB = "dob";
    String kUserProfilePassword = "password";
    String kUserProfileGender = "gender";
    String kUserProfileAddress = "address";
    String kUserProfileAddressLatitude = "latitude";
    String kUserProfileAddressLongitude = "longitude";
    String kUserProfileQualificationId = "studyLevelId";
    String kUserProfileResCityId = "resCityId";
    String kUserProfileInstituteId = "instituteId";
    String kUserProfileTestTaken = "testTaken";
    String kUserProfilePushOptedIn = "pushOptedIn";
    String kUserProfileInboxOptedIn = "inboxOptedIn";
    String kUserProfileInterest = "interest";
    String kUserProfileInterestCountry = "country";
    String kUserProfileInterestUniversity = "university";
    String kUserProfileInterestProgram = "program";
    String kUserProfileInterestStudyLevel = "studyLevel";

    /**
     * Password-change field names in camelCase. "currentPassword" is the only one not shared with
     * another group.
     */
    String kUserProfileCurrentPassword = "currentPassword";
    String kUserProfileNewPassword = "password";
    String kUserProfileConfirmNewPassword = "confirmPassword";

    /**
     * A second set of password-change names in snake_case, whose confirmation key differs from
     * kUserProfileConfirmNewPassword.
     */
    String kProfileFieldOldPassword = "old_password";
    String kProfileFieldNewPassword = "password";
    String kProfileFieldConfirmNewPassword = "password_confirmation";
    String kProfileFieldProfileImage = "profile_image";

    /**
     * Fields for setting a new password with an emailed code (see kStringCodeSent).
     */
    String kStringNewPassword = "password";
    String kStringConfirmPassword = "confirm_password";
    String kStringCode = "code";

    /**
     * Event names, where receivers match on exact string equality. Every value equals its
     * constant's name except kNotificationUserSignUp, whose value has a lowercase "u". Code that
     * writes the literal instead of the constant has to reproduce that spelling.
     */
    String kNotificationUserSignUp = "kNotificationUserSignup";
    String kNotificationUserLogin = "kNotificationUserLogin";
    String kNotificationUserFbLogin = "kNotificationUserFbLogin";
    String kNotificationUserFbSignUp = "kNotificationUserFbSignUp";
    String kNotificationUserLogout = "kNotificationUserLogout";
    String kNotificationGetUserProfile = "kNotificationGetUserProfile";
    String kNotificationUpdateUserProfile = "kNotificationUpdateUserProfile";
    String kNotificationNetworkStateChange = "kNotificationNetworkStateChange";
    String kNotificationUpdatePassword = "kNotificationUpdatePassword";
    String kNotificationForgotPassword = "kNotificationForgotPassword";
    String kNotificationResetPassword = "kNotificationResetPassword";
    String kNotificationProgramListing = "kNotificationProgramListing";
    String kNotificationUniversityListing = "kNotificationUniversityListing";
    String kNotificationCountryListing = "kNotificationCountryListing";
    String kNotificationGetUniversityList = "kNotificationGetUniversityList";
    String kNotificationGetInstituteList = "kNotificationGetInstituteList";
    String kNotificationGetCityList = "kNotificationGetCityList";
    String kNotificationGetStudyLevelList = "kNotificationGetStudyLevelList";
    String kNotificationGetConsultantList = "kNotificationGetConsultantList";
    String kNotificationGetHomeSlider = "kNotificationGetHomeSlider";
    String kNotificationGetHomeGrid = "kNotificationGetHomeGrid";
    String kNotificationAdResponse = "kNotificationAdResponse";
    String kNotificationAdResponseUni = "kNotificationAdResponseUni";
    String kNotificationGetEvents = "kNotificationGetEvents";
    String kNotificationGetCmsListing = "kNotificationGetCmsListing";
    String kNotificationGetCmsDetail = "kNotificationGetCmsDetail";
    String kNotificationGetUniversityDetail = "kNotificationGetUniversityDetail";
    String kNotificationGetConsultantDetail = "kNotificationGetConsultantDetail";
    String kNotificationGetConsultantRating = "kNotificationGetConsultantRating";
    String kNotificationUpdateConsultantRating = "kNotificationUpdateConsultantRating";
    String kNotificationGetInboxMessages = "kNotificationGetInboxMessages";
    String kNotificationDeleteInboxMessages = "kNotificationDeleteInboxMessages";
    String kNotificationGetChatConversation = "kNotificationGetChatConversation";
    String kNotificationGetOldChatConversation = "kNotificationGetOldChatConversation";
    String kNotificationGetActiveConnection = "kNotificationGetActiveConnection";
    String kNotificationSendChatMessage = "kNotificationSendChatMessage";
    String kNotificationGetAmberStudentsData = "kNotificationGetAmberStudentsData";

    /**
     * More compile-time feature switches, both off.
     */
    boolean isEnableAmberStudents = false;
    boolean isEnableHomeScreen = false;

    /**
     * Message texts shown to the user. kStringConfirmPasswordMisMatch and
     * kStringConfirmPasswordNotMatch differ only by the trailing period.
     */
    String kStringConfirmPasswordMisMatch = "Confirm password does not match.";
    String kStringLoggedInSuccessfully = "Login Successfully";
    String kStringSignUpSuccessfully = "SignUp Successfully";
    String kStringAlertDialogGPSTitle = "GPS Error!";
    String kStringGpsNotEnabled = "GPS is not enabled.";
    String kStringSessionExpired = "Session has been expired. Please sign in again.";
    String kStringImageCaptureError = "Whoops - your device doesn't support capturing images!";
    String kStringImageCropError = "Whoops - your device doesn't support the crop action!";
    String kStringNoInternetConnection = "No internet connection!";
    String kStringNetworkConnectivityError = "Please make sure your device is connected with internet.";
    String kStringLogoutConfirmation = "Are you sure you want to logout?";
    String kStringCodeSent = "A code has been sent to your email address.";
    /**
     * Image base paths that both end with a slash, so a file name can be appended directly. The
     * final folder differs ("profile/" for upload, "profiles/" for download), and both use plain
     * http, while kBaseUrl uses https.
     */
    String kUrlUploadImageSource = "http://203.0.113.10/tradeupdatasvc/public/assets/images/tradeup/profile/";
    String kUrlDownloadImageSource = "http://203.0.113.10/tradeupdatasvc/public/assets/images/tradeup/profiles/";
    String kStringTitleConfirmation = "Confirmation";
    String kStringTitleAlert = "Alert";
    String kStringTitlePermission = "Permission necessary";
    String kStringNameRequired = "Enter your name in profile to proceed";
    String kStringChooseAtLeastOneProgram = "Please select at least one academic program to continue";
    String kStringChooseAtLeastOneUniversity = "Please select at least one university to continue";
    String kStringChooseAtLeastOneCountry = "Please select at least one country to continue";
    String kStringLoginFailed = "Login failed";
    String kStringSignUpFailed = "SignUp failed";
    String kStringSomeThingWentWrong = "Something went wrong, please try again later.";
    String kStringPasswordChanged = "Password has been changed.";
    String kStringProfileUpdated = "Profile has been updated";
    String kStringSelectValidLocation = "Please select a valid location";
    String kStringConfirmPasswordNotMatch = "Confirm password does not match";

    /**
     * Validation messages. The 6-character minimum exists only in the text, and nothing here ties
     * it to a checked value.
     */
    String kStringEnterValidName = "Please enter a valid name";
    String kStringEnterValidEmail = "Please enter a valid email";
    String kStringEnterValidPassword = "Please enter a valid password";
    String kStringPasswordLength = "Password must be at least 6 characters";
    String kStringNewPasswordLength = "New password must be at least 6 characters";
    String kStringOldPasswordLength = "Old password must be at least 6 characters";
    String kStringEnterConfirmPassword = "Please enter confirm password";
    String kStringEnterFirstName = "Please enter first name.";
    String kStringEnterLastName = "Please enter last name.";
    String kStringEnterOldPassword = "Please enter old password.";
    String kStringEnterNewPassword = "Please enter new password.";
    String kStringEnterValidCode = "Please enter a valid code";

    /**
     * Server paths relative to kBaseUrl. None starts with a slash and the base ends with one, so
     * concatenation gives exactly one slash between them. Placeholders such as %1$s are positional
     * String.format arguments, so String.format(kUrlGetConsultantDetail, "42") gives
     * "mobile/consultant/42/detail". String.format inserts arguments as given, with no URL
     * encoding. kUrlGetProfile has no placeholder and ends in "access_token=", so the token is
     * appended by concatenation. kUrlFbLogin and kUrlFbSignUp are the same path.
     */
    String kUrlLogin = "mobile/login";
    String kUrlSignUp = "mobile/register";
    String kUrlFbLogin = "mobile/social/authenticate";
    String kUrlFbSignUp = "mobile/social/authenticate";
    String kUrlUserLogout = "mobile/logout?access_token=%1$s";
    String kUrlGetProfile = "mobile/profile?access_token=";
    String kUrlUpdateProfile = "mobile/profile/update";
    String kUrlUpdatePassword = "mobile/profile/password/change";
    String kUrlForgotPassword = "mobile/password/forgot";
    String kUrlResetPassword = "mobile/password/reset";
    String kUrlGetProgramListing = "mobile/program/listing";
    String kUrlGetUniversityListing = "mobile/university/listing";
    /**
     * Only the page number is filled in. The search value stays empty and the page size is fixed
     * at 10.
     */
    String kUrlGetCountryListing = "mobile/country/listing?current_page=%1$s&per_page=10&search=";
    String kUrlGetProgramAssociatedListing = "mobile/program/associated/list";
    String kUrlGetConsultants = "mobile/consultant/filter";
    String kUrlGetHomeSlider = "mobile/sliders/main";
    String kUrlGetHomeTiles = "mobile/sliders/small";
    String kUrlGetAds = "slots/widget/mobile/slots";
    String kUrlGetEvents = "events/mobile/all";
    String kUrlGetCmsListing = "mobile/cms/listing";
    String kUrlGetCmsDetail = "mobile/cms/detail/%1$s?current_page=%2$s&per_page=10";
    /**
     * Argument order is id, then token, then page, unlike kUrlGetCmsDetail, which takes id and
     * then page.
     */
    String kUrlGetCmsDetailWithAccessToken = "mobile/cms/detail/%1$s?access_token=%2$s&current_page=%3$s&per_page=10";
    String kUrlGetUniversityDetail = "mobile/university/%1$s/detail";
    String kUrlGetConsultantDetail = "mobile/consultant/%1$s/detail";
    String kUrlGetConsultantRating = "mobile/business/rating?access_token=%1$s&business_id=%2$s";
    String kUrlUpdateConsultantRating = "mobile/business/rating/update?access_token=%1$s&business_id=%2$s&rating=%3$s";
    String kUrlGetInboxMessages = "mobile/campaign/channel/in-app/messages?access_token=%1$s";
    String kUrlDeleteMessage = "mobile/campaign/channel/in-app/delete/message";
    String kUrlGetChatConversation = "mobile/chat/connection/message?access_token=%1$s&connectionId=%2$s";
    String kUrlGetOldChatConversation = "mobile/chat/connection/message/old?access_token=%1$s&connectionId=%2$s&lastMessageId=%3$s";
    /**
     * Takes the token and then the isPolling value, both inserted by String.format.
     */
    String kUrlGetActiveConnection = "mobile/chat/connection/active?access_token=%1$s&isPolling=%2$s";
    String kUrlGetChatConversationWithPolling = "mobile/chat/connection/message?access_token=%1$s&connectionId=%2$s&lastMessageId=%3$s";
    String kUrlSendChatMessage = "chat/message/send";
    /**
     * Takes four arguments in the order token, country name, page, search. The sign-up variant
     * drops the token and shifts the others to positions 1 to 3. The institute and study-level
     * pairs follow the same pattern with three and two arguments.
     */
    String kUrlGetCityList = "mobile/country/name/city/list?access_token=%1$s&name=%2$s&current_page=%3$s&search=%4$s&per_page=10";
    String kUrlGetCityListSignUp = "mobile/country/name/city/list?name=%1$s&current_page=%2$s&search=%3$s&per_page=10";
    String kUrlGetInstituteList = "mobile/institute/listing?access_token=%1$s&current_page=%2$s&search=%3$s&per_page=10";
    String kUrlGetInstituteListSignUp = "mobile/institute/listing?current_page=%1$s&search=%2$s&per_page=10";
    String kUrlGetStudyLevelList = "mobile/study/level/listing?access_token=%1$s&current_page=%2$s&search=%3$s&per_page=10";
    String kUrlGetStudyLevelListSignUp = "mobile/study/level/listing?current_page=%1$s&search=%2$s&per_page=10";


    /**
     * Numeric codes compared by value. MAX_FILE_SIZE repeats the 16 written in
     * MAX_FILE_SIZE_ERR_MSG, so the two must be changed together.
     */
    int kIntegerSuccessCode = 200;
    int kIntegerInvalidTokenErrorCode = 10;
    int kIntegerAccountNotRegisteredCode = 191;
    int kIntegerSearchBarTextSize = 13;
    int MAX_FILE_SIZE = 16;//size in mb

    /**
     * Envelope field names: the code is read from "responseCode" and the payload from "response".
     */
    String kFieldResponseCode = "responseCode";
    String kFieldResponse = "response";

    /**
     * Compared by value, so it must stay distinct from any other request code handled in the same
     * place.
     */
    int REQUEST_CHECK_SETTINGS = 2016;

    /**
     * The trailing slash is what the relative paths above rely on.
     */
    String kBaseUrl = "https://api.app-backend.example/api/";

    /**
     * Keys for extras passed between screens. kStringExtraCms and kStringEventPojo are both "cms",
     * so one Bundle holds only one of them. Several keys reuse preference key strings.
     */
    String kStringExtraIsSaveFilter = "is_save_filter";
    String kStringExtraSelectedCountries = "selected_countries";
    String kStringExtraFilteredCountries = "selected_countries_filters";
    String kStringExtraSelectedPrograms = "selected_programs";
    String kStringExtraSelectedUniversities = "selected_universities";
    String kStringExtraSelectedStudyLevel = "selected_study_level";
    String kStringExtraSelectedLocation = "selected_location";
    String kStringExtraSelectedLatitude = "selected_latitude";
    String kStringExtraSelectedLongitude = "selected_longitude";
    String kStringExtraCms = "cms";
    String kStringEventPojo = "cms";
    String kStringExtraCmsId = "cms_id";
    String kStringExtraCmsName = "cms_name";
    String kStringExtraCmsParentSlug = "parent_slug";
    String kStringExtraCmsParentContentType = "parent_content_type";
    String kStringExtraShowConsultantFilter = "show_consultant_filter";
    String kStringExtraShowUniversityFilter = "show_university_filter";
    String kStringExtraConsultantId = "consultant_id";
    String kStringExtraConsultantName = "consultant_name";
    String kStringExtraConsultantAvatar = "consultant_avatar";
    String kStringExtraInbox = "inbox";
    String kStringExtraIsReadMessages = "is_read_messages";
    String kStringExtraIsWriteMessages = "is_write_messages";
    String kStringExtraisConsultantFilter = "is_consultant_filter";
    String kStringExtraActiveConnection = "active_connection";

    /**
     * An absolute URL that is used as is, not joined to kBaseUrl.
     */
    String kAmberStudentsUrl = "https://base.amberstudent.com/api/v0/inventories";

    /**
     * File-picking error texts. The 16MB in the message mirrors MAX_FILE_SIZE.
     */
    String NOT_SUPPORTED_ERR_MSG = "Currently text files aren't supported";
    String MAX_FILE_SIZE_ERR_MSG = "File size must be less than 16MB";

    /**
     * Content-type slugs compared as exact lowercase, hyphenated strings.
     */
    String kStringSlugVisaGuide = "visa-guides";
    String kStringSlugGuide = "guides";
    String kStringSlugTests = "tests";
    String kStringSlugScholarships = "scholarships";
    String kStringSlugNewsEvents = "news-events";

    /**
     * Texts explaining why a runtime permission is requested.
     */
    String kStringCameraPermission = "Camera permission is necessary";
    String kStringExternalStoragePermission = "External storage permission is necessary";
    String kStringLocationPermission = "Location permission is necessary";
}
