package com.at;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters of one hit, kept in the order they are set. {@link #toString()} gives them as
 * "&key=value" pairs, values URL-encoded, for {@link ATTag} to append to the hit URL.
 */
public class ATParams {

	/**
	 * Each constant prints as its parameter name in the hit, e.g. S2 as "s2". F is the prefix of
	 * the custom forms: form "1" is sent as "f1".
	 */
	public static enum KEY {
		P, S2, F, CN, NA, HL;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void setPage(final String page) {
		values.put(KEY.P.toString(), page);
	}

	public void setLevel2(final String level2) {
		values.put(KEY.S2.toString(), level2);
	}

	public boolean hasLevel2() {
		return values.containsKey(KEY.S2.toString());
	}

	/**
	 * Setting the same index again replaces its value.
	 */
	public void setCustomForm(final String index, final String value) {
		values.put(KEY.F.toString() + index, value);
	}

	public void setNetwork(final String network) {
		values.put(KEY.CN.toString(), network);
	}

	/**
	 * The network of a hit about to be sent: "offline" when unreachable or when every hit is
	 * stored, otherwise "wifi" or "mobile".
	 */
	public void setNetwork(final ATTag.OfflineMode mode, final ATReachability.NetworkStatus status) {
		if (mode == ATTag.OfflineMode.OfflineModeAlways
				|| status == ATReachability.NetworkStatus.NotReachable) {
			setNetwork("offline");
		} else if (status == ATReachability.NetworkStatus.ReachableViaWiFi) {
			setNetwork("wifi");
		} else {
			setNetwork("mobile");
		}
	}

	/**
	 * Sends or stores these params as a hit, through {@link ATTag#tagPage(ATParams)}.
	 */
	public void xt_sendTag() {
		ATTag.tagPage(this);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<String, String> entry : values.entrySet()) {
			sb.append('&').append(entry.getKey()).append('=');
			sb.append(URLEncoder.encode(entry.getValue()));
		}
		return sb.toString();
	}
}
