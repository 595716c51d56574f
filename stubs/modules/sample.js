// Sample module for the README example and the tests. Job "Echo" answers its Input, "Fail"
// throws a script error, "SetSession" keeps Input in SASSessions, "Get" fetches the URL in Input,
// and "Parallel" (listed in SAS_PARALLEL, so asyncRun runs it on a clone) reads both back.
var SAS_PARALLEL = [{"Module": "sample", "Class": "Sample", "Job": "Parallel"}];

function sasRun(input) {
	var request = JSON.parse(input);
	var result = {"Input": request.Input};
	console.log("sample " + request.Job);
	if (typeof SASRunStatusChangedListener != "undefined") SASRunStatusChangedListener.onSASRunStatusChanged(1, 50);

	if (request.Job == "Fail") throw new Error("sample failure");
	if (request.Job == "SetSession") SASSessions.setValue("sample", String(request.Input));
	if (request.Job == "Get" || request.Job == "Parallel") {
		httpRequest.get(String(request.Input));
		result.Body = String(httpRequest.getResult());
	}
	if (request.Job == "Parallel") {
		SASSessions.sharedSession();
		result.Session = String(SASSessions.getValue("sample"));
	}
	if (typeof Crypto != "undefined") result.Crypto = String(Crypto.enc(String(request.Input)));

	if (typeof SASRunSetResultListener != "undefined") SASRunSetResultListener.onSASRunSetResult(1, JSON.stringify(result));
	request.Output = {"ErrorCode": "00000000", "ErrorMessage": "", "Result": result};
	return request;
}
