/*
 * Story pages: each story image sits in a div that starts as class "divBlogPage_Image_Loading"
 * (a grey box, the picture hidden). When the picture has loaded its onload calls
 * handleStoryImage, which shows it at the page width.
 */
function handleStoryImage(divId, imgId) {
	var div = document.getElementById(divId);
	var img = document.getElementById(imgId);
	if (div != null) {
		div.className = "divBlogPage_Image";
	}
	if (img != null) {
		img.className = "divBlogPage_Image_ImgTag";
		img.style.visibility = "visible";
	}
}
